/*
 * Shows the video topic screen by setting its layout, adding no behaviour beyond the base
 * activity.
 */
package cn.galvivo.modules.topic.activity;

import android.os.Bundle;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;

public class VideoTopicActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_video);
    }
}
