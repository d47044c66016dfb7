package cn.galvivo.renderer.renderer.argument;

/**
 * Which device does a job, "cpu" or "gpu"; the set hands out the same object every time.
 */
public class DeviceArgument {
    private String stringValue = "cpu";

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
