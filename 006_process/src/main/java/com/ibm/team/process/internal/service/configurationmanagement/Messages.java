/*
 * Looks up localized strings from one resource bundle in three ways: client text through
 * ClientMessages, server text straight from the bundle loaded when the class initializes, and
 * process-area text through ProcessAreaMessages with an area and an item service.
 */
package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.configurationmanagement.messages";
  private static final ResourceBundle RESOURCE_BUNDLE =
    ResourceBundle.getBundle(BUNDLE_NAME);
  /**
   * Private sole instance, passed with the bundle name to the ClientMessages and
   * ProcessAreaMessages lookups.
   */
  private static final Messages SELF =
    new Messages();

  private Messages()
  {
  }

  public static String getClientString(String key)
  {
    try
    {
      return ClientMessages.getString(SELF, BUNDLE_NAME, key);
    }
    catch (MissingResourceException mre)
    {
      // A missing key returns the key wrapped in exclamation marks instead of throwing, so key
      // "A.0" yields "!A.0!".
      return '!' + key + '!';
    }
  }

  public static String getServerString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException mre)
    {
      return '!' + key + '!';
    }
  }

  /**
   * Unlike the other two lookups, a MissingResourceException is not caught here.
   */
  public static String getProcessAreaString(String key,
    IProcessAreaHandle processArea, IRepositoryItemService service)
  {
    return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key,
      processArea, service);
  }

}
