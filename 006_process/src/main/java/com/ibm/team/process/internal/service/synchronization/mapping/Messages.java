/*
 * Looks up localized strings from one resource bundle, either through ClientMessages for text
 * meant for clients or directly from the server-side bundle. A missing key returns the key wrapped
 * in exclamation marks, for example "!Foo.0!", instead of throwing.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
   private final static String BUNDLE_NAME = "com.ibm.team.process.internal.service.synchronization.mapping.messages";//$NON-NLS-1$
   
   private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
   
   /**
    * ClientMessages.getString receives this single instance as its owning object.
    */
   private final static Messages SELF = new Messages();

   private Messages() {
   }

   public static String getClientString(String key) { 
       try {
           return ClientMessages.getString(SELF, BUNDLE_NAME, key); 
       }
       catch (MissingResourceException e) {
           return "!" + key + '!';//$NON-NLS-1$ 
       }
   } 

   public static String getServerString(String key) {
       try {
           return RESOURCE_BUNDLE.getString(key);	   
       }
       catch (MissingResourceException e) {
           return "!" + key + '!';//$NON-NLS-1$ 
       }

   } 
}
