/*
 * Stand-in for the repository server's attribute validator (host code that can't be had): string
 * attributes are stored in columns of MAX_STRING_BYTES UTF-8 bytes.
 */
package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.IType;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface IItemValidator {

    long MAX_STRING_BYTES = 32768;

    IItemValidator INSTANCE = new IItemValidator() {
        public IStatus validateAttribute(IType type, String attribute, Object value) {
            if (value instanceof String && ((String) value).getBytes(StandardCharsets.UTF_8).length > MAX_STRING_BYTES) {
                class TooLong extends Status implements IStringSizeConstraintErrorStatus {
                    TooLong() {
                        super(IStatus.ERROR, "com.ibm.team.repository", type.getName() + "." + attribute + " is longer than " + MAX_STRING_BYTES + " bytes");
                    }

                    public long getMaxSize() {
                        return MAX_STRING_BYTES;
                    }
                }
                return new TooLong();
            }
            return Status.OK_STATUS;
        }
    };

    IStatus validateAttribute(IType type, String attribute, Object value);
}
