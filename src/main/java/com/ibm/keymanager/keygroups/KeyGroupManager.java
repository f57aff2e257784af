/*
 * Holds the key-group DOM document loaded from the KeyGroupStore and answers lookups against it.
 * It resolves a group name or member alias to a key in the current KeyStore, lists groups and
 * aliases, and builds the alias map of getDkiCache. init must run first, since it sets config,
 * store and document; before that, root returns null and every list is empty. All public methods
 * synchronize on this object, and KeyGroupAdmin locks the same object while editing the document
 * through the package-private helpers.
 */
package com.ibm.keymanager.keygroups;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.keygroups.store.KeyGroupStore;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The key groups: named lists of key aliases, kept in the document of the
 * key-group store ({@link KeyGroupStore}). The keys themselves are in the
 * key store that was loaded last ({@link KeyStoreLoader#getKeyStore()}), or
 * else in the key store of the running server's context.
 * <p>
 * The document holds the store's root element with a <code>group</code>
 * element (attribute <code>name</code>) per group; each member of a group is
 * an entry element of the store, with the store's key attribute as its
 * alias, and the attributes <code>keyStoreAlias</code> (the alias of its key
 * in the key store), <code>active</code>, and as given <code>kmfAlias</code>,
 * <code>name</code> and <code>methods</code>. The names of the root, the
 * entries and their key attribute are those of {@link KeyGroupStore}, so that
 * its save digests the members.
 * </p>
 */
public class KeyGroupManager {

    /**
     * The root, entry and entry-key names come from KeyGroupStore, so the elements written here
     * are the ones its save recognizes.
     */
    static final String ROOT = KeyGroupStore.getRootName();
    static final String GROUP = "group";
    static final String KEY = KeyGroupStore.getEntryName();
    static final String NAME = "name";
    static final String ALIAS = KeyGroupStore.getEntryKeyName();
    static final String KEY_STORE_ALIAS = "keyStoreAlias";
    static final String KMF_ALIAS = "kmfAlias";
    static final String METHODS = "methods";
    static final String ACTIVE = "active";

    private Config config;
    private KeyGroupStore store;
    private Document document;

    public KeyGroupManager() {
    }

    /**
     * Reads the key groups from the key-group store; when the store has no
     * document, the groups start empty.
     *
     * @param config the configuration of the server
     * @param audit  the audit facility
     * @throws KeyManagerException when the store can't be opened
     */
    public synchronized void init(Config config, Audit audit) throws KeyManagerException {
        this.config = config;
        store = KeyGroupStore.getInstance(config, audit);
        try {
            document = store.getDocument();
            // A store with no document yet gets an empty one, so root(true) can add the root on
            // the first addGroup.
            if (document == null)
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // Both parser-configuration failures and store failures are wrapped, which keeps
            // KeyManagerException as init's only checked exception.
            throw new KeyManagerException(e.toString(), e);
        }
    }

    /**
     * Finds the key of an alias. For the name of a group it is the first
     * active member whose key is in the key store; for any other alias it is
     * the key of the alias (of its key-store alias when it is a group member,
     * and active or not as the first such member is).
     *
     * @param alias    the alias of a key, or the name of a group
     * @param password the password of the keys in the key store
     * @return the key, or null when there is none
     * @throws KeyManagerException when no key store is loaded or a key can't be recovered
     */
    public synchronized KeyGroupEntry getKey(String alias, char[] password) throws KeyManagerException {
        // Fetched before anything else, so a missing key store fails the call even for an alias
        // that is unknown.
        KeyStore keyStore = keyStore();
        Element group = group(alias);
        if (group != null) {
            // Members are tried in document order. An inactive member is skipped, and one whose
            // keyStoreAlias is not a key entry falls through to the next: with a (inactive), b
            // (active, no entry) and c (active, key), the key of c is returned.
            for (Iterator it = children(group, KEY).iterator(); it.hasNext();) {
                Element member = (Element) it.next();
                if (!isActive(member))
                    continue;
                Key key = lookup(keyStore, member.getAttribute(KEY_STORE_ALIAS), password);
                if (key != null)
                    return new KeyGroupEntry(key, true);
            }
            // No active member with a key gives null rather than an exception.
            return null;
        }
        List members = members(alias);
        // When the alias belongs to several groups, only the first member in document order
        // decides both the key-store alias and the active flag.
        Element member = members.isEmpty() ? null : (Element) members.get(0);
        Key key = lookup(keyStore, member == null ? alias : member.getAttribute(KEY_STORE_ALIAS), password);
        if (key == null)
            return null;
        // An alias in no group counts as active, since there is no member to disable it.
        return new KeyGroupEntry(key, member == null || isActive(member));
    }

    /**
     * @param alias the name of a group, or the alias of a group member
     * @return true when the group, or the alias, has members and none is active
     */
    public synchronized boolean isAllInactive(String alias) {
        Element group = group(alias);
        // A group name takes precedence over a member alias with the same text.
        List members = group != null ? children(group, KEY) : members(alias);
        // With nothing that could be inactive, an unknown alias or an empty group gives false, not
        // true.
        if (members.isEmpty())
            return false;
        for (Iterator it = members.iterator(); it.hasNext();) {
            if (isActive((Element) it.next()))
                return false;
        }
        return true;
    }

    /**
     * @return the names of the groups
     */
    public synchronized Enumeration groups() {
        Vector names = new Vector();
        for (Iterator it = children(root(false), GROUP).iterator(); it.hasNext();)
            names.add(((Element) it.next()).getAttribute(NAME));
        return names.elements();
    }

    /**
     * @param group the name of a group
     * @return the aliases of its members, or null when there is no such group
     */
    public synchronized Enumeration aliases(String group) {
        Element g = group(group);
        if (g == null)
            return null;
        Vector aliases = new Vector();
        for (Iterator it = children(g, KEY).iterator(); it.hasNext();)
            aliases.add(((Element) it.next()).getAttribute(ALIAS));
        return aliases.elements();
    }

    /**
     * Gives the alias in the key store of each alias known: every alias of the
     * key store (as itself) and every group member not among them.
     *
     * @return the key-store alias of each alias
     */
    public synchronized Hashtable getDkiCache() {
        Hashtable cache = new Hashtable();
        try {
            // Any exception, including a KeyStoreException from aliases(), also drops the
            // key-store aliases.
            KeyStore keyStore = keyStore();
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                cache.put(alias, alias);
            }
        } catch (Exception e) {
            // no key store loaded: only the group members
        }
        for (Iterator g = children(root(false), GROUP).iterator(); g.hasNext();) {
            for (Iterator it = children((Element) g.next(), KEY).iterator(); it.hasNext();) {
                Element member = (Element) it.next();
                // Key-store aliases win over group members, and among members the first group in
                // document order wins: member x with keyStoreAlias y maps x to y only when the key
                // store has no entry named x.
                if (!cache.containsKey(member.getAttribute(ALIAS)))
                    cache.put(member.getAttribute(ALIAS), member.getAttribute(KEY_STORE_ALIAS));
            }
        }
        return cache;
    }

    KeyGroupStore getStore() {
        return store;
    }

    Document getDocument() {
        return document;
    }

    /**
     * @param create true to add the root element when the document has none
     * @return the root element, or null
     */
    Element root(boolean create) {
        if (document == null)
            return null;
        Element root = document.getDocumentElement();
        // Only callers that build pass create as true; lookups pass false, so reading never
        // changes the document.
        if (root == null && create) {
            root = document.createElement(ROOT);
            document.appendChild(root);
        }
        return root;
    }

    /**
     * @return the group of that name, or null
     */
    Element group(String name) {
        for (Iterator it = children(root(false), GROUP).iterator(); it.hasNext();) {
            Element group = (Element) it.next();
            // getAttribute gives an empty string for a missing name, and a null name never
            // matches, so group(null) is null.
            if (group.getAttribute(NAME).equals(name))
                return group;
        }
        return null;
    }

    /**
     * @return the member of a group that has that alias, or null
     */
    static Element member(Element group, String alias) {
        for (Iterator it = children(group, KEY).iterator(); it.hasNext();) {
            Element member = (Element) it.next();
            if (member.getAttribute(ALIAS).equals(alias))
                return member;
        }
        return null;
    }

    /**
     * @return the members of every group that have that alias
     */
    List members(String alias) {
        List result = new ArrayList();
        for (Iterator it = children(root(false), GROUP).iterator(); it.hasNext();) {
            // At most one member per group is collected, the first with that alias.
            Element member = member((Element) it.next(), alias);
            if (member != null)
                result.add(member);
        }
        return result;
    }

    /**
     * Only direct children whose node name equals the tag are kept; text nodes and deeper
     * descendants are ignored. A null parent, as from root(false) on an empty document, gives an
     * empty list, so callers need no null check.
     */
    static List children(Element parent, String tag) {
        List result = new ArrayList();
        if (parent == null)
            return result;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
                result.add(n);
        }
        return result;
    }

    private static boolean isActive(Element member) {
        // A missing attribute, or any text other than "true" in any letter case, reads as
        // inactive.
        return Boolean.parseBoolean(member.getAttribute(ACTIVE));
    }

    // The key store loaded last, or else the running server's.
    private KeyStore keyStore() throws KeyManagerException {
        // getInstance also sets the loader's config to this manager's, and it throws when config
        // is still null because init has not run.
        KeyStore keyStore = KeyStoreLoader.getInstance(config, KMSDebug.getInstance()).getKeyStore();
        KeyManagerContext context = KeyManagerContext.getInstance();
        // The context is consulted only when no key store was loaded through KeyStoreLoader.
        if (keyStore == null && context != null)
            keyStore = context.getKeyStore();
        if (keyStore == null)
            throw new KeyManagerException();
        return keyStore;
    }

    private static Key lookup(KeyStore keyStore, String alias, char[] password) throws KeyManagerException {
        try {
            // Certificate-only and absent aliases give null instead of an exception; a wrong
            // password or an unrecoverable key becomes a KeyManagerException.
            return keyStore.isKeyEntry(alias) ? keyStore.getKey(alias, password) : null;
        } catch (Exception e) {
            throw new KeyManagerException(e.toString(), e);
        }
    }
}
