/*
 * Opens the timer window with an alarm file resolved against the working directory.
 */
package com.view;

import java.io.File;

/**
 * @Description 启动计时器
 */
public class Main {
    public static void main(String[] args) {
        new MyTimer(new File("./music/alarm.mp3"));
    }
}
