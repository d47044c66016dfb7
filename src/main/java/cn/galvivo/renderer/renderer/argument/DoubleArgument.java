package cn.galvivo.renderer.renderer.argument;

/**
 * One renderer argument of an ArgumentSet; the set hands out the same object every time.
 */
public class DoubleArgument {
    private double value = 0;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
