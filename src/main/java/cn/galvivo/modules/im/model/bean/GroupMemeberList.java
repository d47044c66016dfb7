/*
 * Group member list whose entries double as follow-able list items; the follow state is stored as
 * an int and exposed boxed through FollowAble.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.FollowAble;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

public class GroupMemeberList implements BaseBean {

    public List<Member> members;

    public static class Member implements BaseBean ,FollowAble, ListItem{
        public String id;
        public String name;
        public String logo_url;
        public String gender;
        public String vip;
        public String role;
        public String location;
        public String summary;
        public int follow_state;
        public boolean isSelect;

        public User_tag user_tag;
        public String owner_mark;

        /**
         * Boxes the stored int, so it never returns null.
         */
        @Override
        public Integer getFollowState() {
            return follow_state;
        }

        /**
         * Unboxes the argument, so passing null throws NullPointerException.
         */
        @Override
        public void setFollowState(Integer followState) {
            this.follow_state = followState;
        }

        /**
         * Parses the string id on every call; a null or non-numeric id throws
         * NumberFormatException.
         */
        @Override
        public Integer getUserId() {
            return Integer.parseInt(id);
        }
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing GroupMemeberList; it holds
     * the background colour, text and text colour of a user tag.
     */
    public class User_tag{
        private String background_color;
        private String text;
        private String text_color;

        public void setBackground_color(String background_color) {
            this.background_color = background_color;
        }

        public String getBackground_color() {
            return background_color;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText_color(String text_color) {
            this.text_color = text_color;
        }

        public String getText_color() {
            return text_color;
        }
    }
}
