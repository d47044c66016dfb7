package cn.galvivo.renderer.renderer.argument;

/**
 * One renderer argument of an ArgumentSet; the set hands out the same object every time.
 */
public class IntArgument {
    private int value = 0;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
