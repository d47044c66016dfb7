/*
 * Hosts a React Native screen, giving ReactActivity the component name held in its
 * mainComponentName field.
 */
package cn.galvivo.react_native;

import com.facebook.react.ReactActivity;

public class BaseReactActivity extends ReactActivity {

    private String mainComponentName;

    @Override
    protected String getMainComponentName() {

        return this.mainComponentName;
    }

}
