/*
 * Converts team invitation configuration data between a JSON object string and an XML memento
 * string, in both directions using the same three keys (emailSubject, emailBody, copySelf). Each
 * key becomes a child element of the root memento, with its data held in that child's "value"
 * attribute. convertToXml tags the root with the configuration id and namespace, then adds the
 * children. convertFromXml reads those children back into a new JSON object. Parse and write
 * failures are wrapped in TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.service.AbstractXMLConverter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;

public class TeamInvitationConfigurationDataConverter extends AbstractXMLConverter {
	/**
	 * Written as the root's id attribute so the stored XML is marked as team invitation
	 * configuration data.
	 */
	private static final String TEAM_INVITATION_CONFIGURATION_DATA_ID = "com.ibm.team.process.service.configurationData.teamInvitation"; //$NON-NLS-1$

	private static final String TEAM_INVITATION_NAMESPACE = "http://com.ibm.team.process/teamInvitation";  //$NON-NLS-1$
	
	private static final String NAMESPACE_TAG = "xmlns"; //$NON-NLS-1$
	
	private static final String EMAIL_SUBJECT = "emailSubject"; //$NON-NLS-1$

	private static final String EMAIL_BODY = "emailBody"; //$NON-NLS-1$

	private static final String COPY_SELF = "copySelf"; //$NON-NLS-1$

	/**
	 * Attribute name shared by every child element; both conversion directions must use it for the
	 * round trip to match.
	 */
	private static final String VALUE = "value"; //$NON-NLS-1$

	private static final String ID = "id"; //$NON-NLS-1$
	
	public TeamInvitationConfigurationDataConverter() {
	}

	@Override
	public String convertToXml(String convertedData) throws TeamRepositoryException {
		try {
			JSONObject teamInvitationJson  = asJSONObject(convertedData);

			// Set up the MEMENTO
			XMLMemento teamInvitationXMLMemento = createConfigurationDataRootXMLMemento();

			teamInvitationXMLMemento.putString(ID, TEAM_INVITATION_CONFIGURATION_DATA_ID);
			teamInvitationXMLMemento.putString(NAMESPACE_TAG, TEAM_INVITATION_NAMESPACE);

			IMemento subjectMemento = teamInvitationXMLMemento.createChild(EMAIL_SUBJECT);
			// The cast means a non-string subject in the JSON throws ClassCastException, which the
			// IOException handler does not catch.
			subjectMemento.putString(VALUE, (String) teamInvitationJson.get(EMAIL_SUBJECT));

			IMemento bodyMemento = teamInvitationXMLMemento.createChild(EMAIL_BODY);
			bodyMemento.putString(VALUE, (String) teamInvitationJson.get(EMAIL_BODY));

			IMemento sendCopyMemento = teamInvitationXMLMemento.createChild(COPY_SELF);
			// A missing or null copySelf in the JSON leaves the value attribute out, which
			// convertFromXml reads back as a null copySelf.
			Boolean copySelf = (Boolean) teamInvitationJson.get(COPY_SELF);
			if (copySelf != null) {
				sendCopyMemento.putBoolean(VALUE, copySelf.booleanValue());
			}

			return asXMLString(teamInvitationXMLMemento);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public String convertFromXml(String xmlData) throws TeamRepositoryException {
		// Null or empty input is returned unchanged without parsing, so "" maps to "" and null to
		// null.
		if (xmlData != null && xmlData.length() != 0) {
			try {
				JSONObject teamInvitationJson = new JSONObject();

				XMLMemento xmlMemento = asXMLMemento(xmlData);
				
				IMemento mailSubject = xmlMemento.getChild(EMAIL_SUBJECT);
				// A missing element still puts an explicit null under the key, so the resulting
				// JSON carries each of the three keys.
				if (mailSubject == null) {
					teamInvitationJson.put(EMAIL_SUBJECT, null);
				} else {
					teamInvitationJson.put(EMAIL_SUBJECT, mailSubject.getString(VALUE));
				}
				
				IMemento mailBody = xmlMemento.getChild(EMAIL_BODY);
				if (mailBody == null) {
					teamInvitationJson.put(EMAIL_BODY, null);
				} else {
					teamInvitationJson.put(EMAIL_BODY, mailBody.getString(VALUE));
				}

				IMemento sendCopyToInviter = xmlMemento.getChild(COPY_SELF);
				if (sendCopyToInviter == null) {
					teamInvitationJson.put(COPY_SELF, null);
				} else {
					teamInvitationJson.put(COPY_SELF, sendCopyToInviter.getBoolean(VALUE));
				}
				return asJSONString(teamInvitationJson);
			} catch (CoreException e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			return xmlData;
		}
	}
}
