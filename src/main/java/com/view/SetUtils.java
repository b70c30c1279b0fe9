/*
 * Supplies random colours, each of red, green and blue drawn uniformly from 0 to 255.
 */
package com.view;

import java.awt.Color;
import java.util.Random;

/**
 * @Description 工具类
 */
public class SetUtils {
    private static final Random RANDOM = new Random();

    //随机颜色
    public static Color randomColor(){
        return new Color(RANDOM.nextInt(256),RANDOM.nextInt(256),RANDOM.nextInt(256));
    }
}
