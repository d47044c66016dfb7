package cn.galvivo.renderer.renderer.argument;

/**
 * One renderer argument of an ArgumentSet; the set hands out the same object every time.
 */
public class StringArgument {
    private String value = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
