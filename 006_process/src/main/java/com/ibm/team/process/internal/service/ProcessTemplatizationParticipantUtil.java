package com.ibm.team.process.internal.service;

public class ProcessTemplatizationParticipantUtil {

    private static final String TEMPLATIZATION_PARTICIPANT_ATTACHMENT_PATH_PREFIX = "/process/templatization/"; //$NON-NLS-1$

    /**
     * Create the path for a templatization attachment by appending the
     * participant id to the templatization path prefix.
     * @param participantId
     * @return the attachment path
     */
    public static String createProcessAttachmentPath(String participantId) {
        // Example: a participant id "abc" gives "/process/templatization/abc". The id is appended
        // as-is, with no separator or escaping.
        return new StringBuilder(TEMPLATIZATION_PARTICIPANT_ATTACHMENT_PATH_PREFIX)
            .append(participantId)
            .toString();
    }
}
