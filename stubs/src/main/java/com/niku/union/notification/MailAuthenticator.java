/* Stand-in for Clarity PPM's com.niku.union.notification.MailAuthenticator: SMTP credentials from clarity.mail.user / clarity.mail.password. */
package com.niku.union.notification;

import com.niku.union.config.ConfigurationManager;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the SMTP credentials of Clarity's mail server
 * 
 */
public class MailAuthenticator extends Authenticator {

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(ConfigurationManager.getSetting("clarity.mail.user", ""), ConfigurationManager.getSetting("clarity.mail.password", ""));
	}
}
