/*
 * Loads the likers of the quan whose id comes from the "quanId" extra (0 if absent), passing
 * refValue through with a count of 20.
 */
package cn.galvivo.ui.activity;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class QuanLikerActivity extends UserListActivity {
    @Override
    protected List<User> fetchUsers(String refValue, Integer num){
        return ServerApi.getQuanLikers(getIntent().getIntExtra("quanId",0), refValue, 20, false);
    }
}
