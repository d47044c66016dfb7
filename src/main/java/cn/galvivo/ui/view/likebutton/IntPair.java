package cn.galvivo.ui.view.likebutton;

/**
 * Holds two int values that are set once in the constructor and read through getters.
 */
public class IntPair {

    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getSecond() {
        return second;
    }

    public int getFirst() {
        return first;
    }

}
