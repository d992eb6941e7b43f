/*
 * Stand-in of the platform's form configuration: the model type from the form's metadata
 * ("modelType", e.g. "mobileform" for an H5 form).
 */
package kd.bos.form;

public class FormConfig {

    private final String modelType;

    public FormConfig(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }
}
