/*
 * Turns a touch point into a whole-degree angle around a center point, measured clockwise from
 * straight up, in screen coordinates where y grows downward.
 */
package com.obmemex.circle.Utily;

public class AngleUtil {
    // 以中心点为原点，计算触点相对正上方按顺时针方向的角度
    public static int getRotationBetweenLines(float centerX, float centerY, float xInView, float yInView) {
        double rotation = 0.0;

        // k1 is the slope of a horizontal line through the center, so it is zero whenever centerX
        // is nonzero. The atan term then reduces to the touch line's angle from horizontal,
        // between 0 and 90.
        double k1 = (double) (centerY - centerY) / (centerX * 2 - centerX);
        double k2 = (double) (yInView - centerY) / (xInView - centerX);
        double tmpDegree = Math.atan(Math.abs(k1 - k2) / (1 + k1 * k2)) / Math.PI * 180;

        // Here y below centerY means above the center on screen. For center (100,100) and touch
        // (110,90), k2 is -1, tmpDegree is 45 and the rotation is 45.
        if (xInView > centerX && yInView < centerY) {  //第一象限
            rotation = 90 - tmpDegree;
        } else if (xInView > centerX && yInView > centerY) { //第二象限
            rotation = 90 + tmpDegree;
        } else if (xInView < centerX && yInView > centerY) { //第三象限
            rotation = 270 - tmpDegree;
        } else if (xInView < centerX && yInView < centerY) { //第四象限
            rotation = 270 + tmpDegree;
        } else if (xInView == centerX && yInView < centerY) {
            rotation = 0;
        } else if (xInView == centerX && yInView > centerY) {
            rotation = 180;
        } else if (xInView > centerX && yInView == centerY) {
            rotation = 90;
        } else if (xInView < centerX && yInView == centerY) {
            rotation = 270;
        }
        // A touch exactly on the center matches no branch and returns 0. The cast drops the
        // fraction.
        return (int) rotation;
    }


}
