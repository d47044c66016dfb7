package cn.galvivo.renderer.renderer.argument;

/**
 * One renderer argument of an ArgumentSet; the set hands out the same object every time.
 */
public class BoolArgument {
    private boolean value = false;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
