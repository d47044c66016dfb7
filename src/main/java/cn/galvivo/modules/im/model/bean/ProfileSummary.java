/*
 * Contract for a profile list entry: id, avatar URL or resource, name, description and click
 * handling.
 */
package cn.galvivo.modules.im.model.bean;

import android.content.Context;

public interface ProfileSummary {

    String getIdentify();

    String getAvatarUrl();

    int getAvatarRes();

    String getName();

    String getDescription();

    void onClick(Context context);
}
