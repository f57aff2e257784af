/*
 * Edits the key-group DOM document held by a KeyGroupManager, adding and removing groups and the
 * key entries inside them. Every method locks the manager object itself, the same monitor its
 * synchronized lookups use, so an edit never interleaves with a key lookup. Edits live only in the
 * in-memory document until saveKeyGroupDataStore hands the whole document to the manager's store.
 * A group must exist (through addGroup or createKeyGroup) before aliases can be added to it.
 */
package com.ibm.keymanager.keygroups;

import com.ibm.keymanager.KeyManagerException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Changes the key groups of a {@link KeyGroupManager}, for the admin
 * commands. The changes are made to the manager's document;
 * {@link #saveKeyGroupDataStore()} writes it to the key-group store.
 */
public class KeyGroupAdmin {

    private final KeyGroupManager manager;

    public KeyGroupAdmin(KeyGroupManager manager) {
        this.manager = manager;
    }

    /**
     * Adds a key to a group.
     *
     * @param group         the name of the group
     * @param alias         the alias of the key in the group
     * @param password      the password of the key (not kept)
     * @param active        true when the key may be served
     * @param keyStoreAlias the alias of the key in the key store; null for the alias
     * @param kmfAlias      the alias of the key for the key-management side, or null
     * @param name          the name of the member, or null
     * @param methods       the methods the key is allowed for, or null
     * @param password2     the password of the key again (not kept)
     * @throws KeyManagerException when there is no such group, or the group has the alias already
     */
    public void addAlias(String group, String alias, char[] password, boolean active, String keyStoreAlias,
                         String kmfAlias, String name, String methods, char[] password2) throws KeyManagerException {
        // Holding the manager's lock keeps the duplicate check and the append together, so two
        // concurrent adds of one alias can't both pass the check.
        synchronized (manager) {
            Element g = knownGroup(group);
            // Duplicates are checked within this group only; the same alias may sit in several
            // groups.
            if (KeyGroupManager.member(g, alias) != null)
                throw new KeyManagerException(alias);
            Element member = manager.getDocument().createElement(KeyGroupManager.KEY);
            member.setAttribute(KeyGroupManager.ALIAS, alias);
            // The key-store alias defaults to the member alias, so a null keyStoreAlias with alias
            // "k" makes lookups use key-store entry "k". Neither password is ever written to the
            // element.
            member.setAttribute(KeyGroupManager.KEY_STORE_ALIAS, keyStoreAlias == null ? alias : keyStoreAlias);
            // Stored as the text "true" or "false", which KeyGroupManager reads back with
            // Boolean.parseBoolean.
            member.setAttribute(KeyGroupManager.ACTIVE, String.valueOf(active));
            if (kmfAlias != null)
                member.setAttribute(KeyGroupManager.KMF_ALIAS, kmfAlias);
            if (name != null)
                member.setAttribute(KeyGroupManager.NAME, name);
            if (methods != null)
                member.setAttribute(KeyGroupManager.METHODS, methods);
            g.appendChild(member);
        }
    }

    /**
     * Writes the key groups to the key-group store.
     *
     * @throws KeyManagerException when the store can't be written
     */
    public void saveKeyGroupDataStore() throws KeyManagerException {
        synchronized (manager) {
            // The whole document is written at once, so every unsaved edit from any method goes
            // out together; nothing reaches the store until this is called.
            manager.getStore().save(manager.getDocument());
        }
    }

    /**
     * Makes a new, empty group, as {@link #addGroup(String)} does.
     *
     * @param name the name of the group
     * @throws KeyManagerException when there is a group of that name already
     */
    public void createKeyGroup(char[] name) throws KeyManagerException {
        // Copies the chars into a String and delegates, so the same duplicate check applies.
        addGroup(new String(name));
    }

    /**
     * Makes a new, empty group.
     *
     * @param name the name of the group
     * @throws KeyManagerException when there is a group of that name already
     */
    public void addGroup(String name) throws KeyManagerException {
        synchronized (manager) {
            if (manager.group(name) != null)
                throw new KeyManagerException(name);
            Element group = manager.getDocument().createElement(KeyGroupManager.GROUP);
            group.setAttribute(KeyGroupManager.NAME, name);
            // root(true) creates the store's root element when the document is still empty, so the
            // first group of a fresh store gets one.
            manager.root(true).appendChild(group);
        }
    }

    /**
     * Adds an active member to a group for an alias; its key is the key of
     * the alias as a member of another group, or else the key-store key of
     * the alias.
     *
     * @param name  the name of the member
     * @param group the name of the group
     * @param alias the alias
     * @throws KeyManagerException when there is no such group, or the group has the alias already
     */
    public void addAliasToGroup(String name, String group, String alias) throws KeyManagerException {
        synchronized (manager) {
            // Looked up before addAlias so that the new member reuses the key-store alias already
            // recorded for this alias elsewhere; when it is in groups A and then B in document
            // order, A's member is used.
            List others = manager.members(alias);
            String keyStoreAlias = others.isEmpty() ? alias
                    : ((Element) others.get(0)).getAttribute(KeyGroupManager.KEY_STORE_ALIAS);
            // Re-entering the manager's lock here is allowed because Java monitors are reentrant;
            // no kmfAlias or methods are set.
            addAlias(group, alias, null, true, keyStoreAlias, null, name, null, null);
        }
    }

    /**
     * Removes a group and its members.
     *
     * @param name the name of the group
     * @throws KeyManagerException when there is no such group
     */
    public void deleteGroup(String name) throws KeyManagerException {
        synchronized (manager) {
            Element group = knownGroup(name);
            // Removing the group element takes its member elements with it, since they are its
            // children.
            group.getParentNode().removeChild(group);
        }
    }

    /**
     * Removes the member of an alias from a group.
     *
     * @param alias the alias
     * @param group the name of the group
     * @throws KeyManagerException when there is no such group, or the alias is not in it
     */
    public void removeAliasFromGroup(String alias, String group) throws KeyManagerException {
        synchronized (manager) {
            // knownGroup throws first when the group is missing, so a null member here means only
            // that the alias is absent from an existing group.
            Element member = KeyGroupManager.member(knownGroup(group), alias);
            if (member == null)
                throw new KeyManagerException(alias);
            member.getParentNode().removeChild(member);
        }
    }

    /**
     * Turns a missing group into a KeyManagerException carrying the name, so callers need no null
     * checks.
     */
    private Element knownGroup(String name) throws KeyManagerException {
        Element group = manager.group(name);
        if (group == null)
            throw new KeyManagerException(name);
        return group;
    }
}
