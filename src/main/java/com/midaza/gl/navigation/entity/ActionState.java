/*
 * Lists the turn, floor-change and arrival actions that can follow a route segment, each carrying
 * display text that toString returns in place of the constant name.
 */
package com.midaza.gl.navigation.entity;

/**
 * 导航动作：当前路线分段结束后要做的动作，文字拼接在导航提示之后（如 "直行12米后左转"）
 */
public enum ActionState {
    ACTION_STRAIGHT("直行"),
    ACTION_FRONT_RIGHT("右前转"),
    ACTION_TURN_RIGHT("右转"),
    ACTION_BACK_RIGHT("右后转"),
    ACTION_TURN_BACK("掉头"),
    ACTION_BACK_LEFT("左后转"),
    ACTION_TURN_LEFT("左转"),
    ACTION_FRONT_LEFT("左前转"),
    ACTION_UPSTAIRS("上楼"),
    ACTION_DOWNSTAIRS("下楼"),
    ACTION_ARRIVE("到达终点"),
    UNDEFINED("未知");

    private final String mText;

    ActionState(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
