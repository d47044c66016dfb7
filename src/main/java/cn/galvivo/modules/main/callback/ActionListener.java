package cn.galvivo.modules.main.callback;

/**
 * Every event carries a string argument; what it identifies is up to each implementer.
 */
public interface ActionListener {
    void onClick(String s);

    void onClickAt(String s,int action);

    void onChange(String s,String s1);

    void onRemove(String s);

    void onLoad(String s);
}
