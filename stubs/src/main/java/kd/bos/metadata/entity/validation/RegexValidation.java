// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class RegexValidation extends AbstractValidation {
    private Object regex;
    private String validateType;
    private boolean ignoreBlank;
    private LocaleString message;

    public Object getRegex() { return regex; }
    public void setRegex(Object regex) { this.regex = regex; }
    public String getValidateType() { return validateType; }
    public void setValidateType(String validateType) { this.validateType = validateType; }
    public boolean isIgnoreBlank() { return ignoreBlank; }
    public void setIgnoreBlank(boolean ignoreBlank) { this.ignoreBlank = ignoreBlank; }
    public LocaleString getMessage() { return message; }
    public void setMessage(LocaleString message) { this.message = message; }
}
