/*
 * A countdown timer window with an alarm sound. The combo box sets a unit multiplier, and Start
 * turns the typed number into milliseconds. A background thread then counts that down in 100 ms
 * steps and writes minutes:seconds:tenths into the large label. When the count passes zero, the
 * label changes, and if the chosen file ends in .mp3, run plays it over and over on fresh threads.
 * The shared thread field holds whichever thread is current, countdown or alarm, and the shared
 * player holds the playback, so Start, Stop and the Enter key can halt either one.
 */
package com.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import javazoom.jl.player.Player;

/**
 * @Description 计时器
 */

public class MyTimer extends JFrame {
    private Player player;
    private JComboBox<String> comboBox = new JComboBox<>(new String[]{"输入秒钟", "输入分钟", "输入小时"});
    /**
     * Multiplier from the typed number to seconds. It stays 1 until the combo box fires, which
     * matches the first entry being selected at startup.
     */
    private int timeType = 1;//1秒，60分，3600时
    private JTextField timeText = new JTextField(8);
    private JButton start = new JButton("开始");
    private JButton stop = new JButton("停止");
    private JFileChooser chooser = new JFileChooser();
    private JButton selectSong = new JButton("选择声音");
    private String currentSong;
    private JTextField current = new JTextField();
    private JLabel body = new JLabel(" 0:0:0");
    private Thread thread;
    @SuppressWarnings("all")
    private boolean flag = true;

    public MyTimer(File file){
        // A leading ".\" is removed from the path, so a relative path such as ".\song.mp3" becomes
        // "song.mp3" before it is opened.
        this.currentSong = file.getPath().replace(".\\","");
        this.current.setText(file.getName().replace(".mp3",""));
        this.init();
    }

    private void init(){
        this.setTitle("计时器");
        this.setIconImage(new ImageIcon("./img/12.png").getImage());
        this.setBounds(600,200,300,200);
        LookAndFeelSet.setNimbus(start);
        LookAndFeelSet.setNimbus(stop);
        LookAndFeelSet.setNimbus(comboBox);
        LookAndFeelSet.setNimbus(selectSong);
        Box topBox = Box.createHorizontalBox();
        Box bottomBox = Box.createHorizontalBox();
        topBox.add(comboBox);
        topBox.add(timeText);
        topBox.add(start);
        topBox.add(stop);
        bottomBox.add(current);
        bottomBox.add(selectSong);
        body.setFont(new Font("StSong",Font.PLAIN,63));
        this.add(topBox,BorderLayout.NORTH);
        this.add(body);
        this.add(bottomBox,BorderLayout.SOUTH);
        this.setVisible(true);
        this.setResizable(false);
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        //开始按钮
        start.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String text = timeText.getText();
                if(text.trim().equals("")){
                    return;
                }
                //随机设置颜色
                body.setForeground(SetUtils.randomColor());

                //只能让一个线程计时
                if(thread!=null){
                    // Any earlier countdown or alarm thread is halted and its playback closed, so
                    // only one thread ever writes to the label.
                    thread.stop();
                    if(player!=null){
                        player.close();
                    }
                }
                try{
                    // A one-element array lets the lambda change the count. For example, 90 with
                    // the minutes unit gives 90*1000*60 = 5,400,000 ms.
                    long[] millis = {Integer.parseInt(text)};
                    //计算了总毫秒
                    millis[0] *= 1000 * timeType;
                    //倒数100毫秒
                    thread = new Thread(() -> {
                        //剩余毫秒倒数到0
                        while(millis[0] >= 0){
                            // m is total minutes and does not wrap at 60, so 5,400,000 ms shows as
                            // 90:0:0 in the label. ss is the tenths digit: 1234 ms gives
                            // 1234/100%10 = 2.
                            long m = millis[0]/1000/60;
                            long s = millis[0]/1000%60;
                            long ss = millis[0]/100%10;
                            //一秒 == 1000毫秒
                            try{
                                Thread.sleep(100);
                                // The label is set after each sleep. A 1-second count runs 11
                                // passes (1000 down to 0 in 100 ms steps) before the loop ends.
                                body.setText(" "+m+":"+s+":"+ss);
                                millis[0] -= 100;
                            }catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        //时间到的时候播放声音
                        body.setText(" 时间到了");
                        // The alarm plays only for a path ending in .mp3. Otherwise the thread
                        // ends with the label showing the time-up text.
                        if(currentSong !=null && currentSong.endsWith(".mp3")){
                            run(currentSong);
                        }
                    });
                    thread.start();
                } catch (NumberFormatException e1) {
                    // A value that is not an integer, such as "1.5" or "abc", shows the parse
                    // message, and no thread is started.
                    JOptionPane.showMessageDialog(null,e1.getMessage());
                }
            }
        });

        //停止按钮
        stop.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button does something only while the current thread, countdown or alarm, is
                // running.
                if(thread!=null && thread.isAlive()){
                    thread.stop();
                    if(player!=null){
                        player.close();
                    }
                    body.setText(" 已停止");
                }
            }
        });

        //计时类型按钮
        comboBox.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = comboBox.getSelectedIndex();
                // Each list index maps to its seconds multiplier: seconds 1, minutes 60, hours
                // 3600.
                switch (index){
                    case 0:
                        timeType = 1;
                        break;
                    case 1:
                        timeType = 60;
                        break;
                    case 2:
                        timeType = 3600;
                        break;
                    default:
                }
            }
        });

        //选择声音按钮
        selectSong.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooser.setFileFilter(new FileNameExtensionFilter("音乐(*.mp3)","mp3"));
                int result = chooser.showOpenDialog(current);
                if(result == JFileChooser.APPROVE_OPTION){
                    File file = chooser.getSelectedFile();
                    // The filter only limits what the dialog lists, so the extension is checked
                    // again before the file is kept.
                    if(file.getName().endsWith(".mp3")){
                        currentSong = file.getPath();
                        current.setText(file.getName().replace(".mp3",""));
                    }else{
                        JOptionPane.showMessageDialog(null,"只支持mp3");
                    }
                }
            }
        });

        //回车键切换开始与停止
        timeText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter stops a running timer or alarm. Otherwise it starts a new countdown with
                // the current text.
                if(e.getKeyChar() == '\n'){
                    if(thread!=null && thread.isAlive()){
                        stop.doClick();
                    }else{
                        start.doClick();
                    }
                }
            }
        });



    }
    //循环播放提醒声音
    private void run(String song){
        // The new thread replaces the thread field, so the Stop button and the Enter key act on
        // the alarm as well.
        thread = new Thread(()-> {
            try(BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(song))){
                // The player is stored in the shared field so that Start and Stop can close it
                // while it plays.
                player = new Player(buffer);
                body.setForeground(SetUtils.randomColor());
                body.setText("提醒状态");
                player.play();
                // After play returns, run is called again while flag is true, which starts a new
                // thread that opens the file afresh and loops the sound.
                if(flag){
                    run(song);
                }

            } catch (Exception e) {
                // Errors from opening or decoding the file show their message in a dialog, and no
                // further replay is started.
                JOptionPane.showMessageDialog(null,e.getMessage(),"错误",JOptionPane.ERROR_MESSAGE);

            }
        });
        thread.start();
    }


}
