package cn.galvivo.bean.eventbus;

/**
 * The user logged in to do something: the page that asked (lastPage) carries on with the action.
 */
public class LoginSuccessNextAction extends EventBusMessage {
    public String action;
    public String lastPage;

    public LoginSuccessNextAction(String msg) {
        super(msg);
    }
}
