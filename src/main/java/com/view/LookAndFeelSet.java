/*
 * Switches the whole application to the Nimbus look and feel, then repaints the given component
 * tree; any failure is only printed.
 */
package com.view;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * @Description 界面风格
 */
public class LookAndFeelSet {

    //给组件换上Nimbus风格
    public static void setNimbus(JComponent component){
        try{
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            SwingUtilities.updateComponentTreeUI(component);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
