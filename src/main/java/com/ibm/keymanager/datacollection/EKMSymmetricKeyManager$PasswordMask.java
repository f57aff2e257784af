package com.ibm.keymanager.datacollection;

class EKMSymmetricKeyManager$PasswordMask extends Thread {
   private volatile boolean done;
   private volatile boolean mask;
   private static String maskChars;
   private final EKMSymmetricKeyManager manager;

   // decodes the character printed while input is masked
   static {
      char[] chars = "".toCharArray();
      int i = 0;

      if (chars.length > 0)
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 82;
               break;
            case 1:
               key = 100;
               break;
            case 2:
               key = 105;
               break;
            case 3:
               key = 73;
               break;
            default:
               key = 42;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
         i++;
      } while (i < chars.length);

      maskChars = new String(chars).intern();
   }

   EKMSymmetricKeyManager$PasswordMask(EKMSymmetricKeyManager manager) {
      this.manager = manager;
      this.done = false;
      this.mask = false;
   }

   public void run() {
      while(!this.done) {
         if(this.mask) {
            System.out.print(maskChars);

            try {
               Thread.currentThread();
               Thread.sleep(1L);
            } catch (InterruptedException ie) {
            }
         }
      }
   }

   public void destroy() {
   }

   void setDone(boolean b) {
      this.done = b;
   }

   void setMask(boolean b) {
      this.mask = b;
   }
}
