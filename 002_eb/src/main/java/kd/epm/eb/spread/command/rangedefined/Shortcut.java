/*
 * Holds one keyboard shortcut binding: a command name, a single int key code and flags for the
 * ctrl, shift, alt and meta modifiers. The constructor turns the key text into that code through
 * trans2Ascii, while setKey and the other setters store values exactly as given.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

import kd.bos.exception.KDBizException;

public class Shortcut implements Serializable {
	//快捷键定义，是否ctrl,shift,alt,是否有meta
	private boolean ctrl;
	//指快捷键
	//单键值如A或F1至F12
	private int key;
	/**
	 * Filled from the constructor's plugin_methodName argument.
	 */
	private String commandName;
	private boolean shift;
    private boolean alt;
    private boolean meta;

    public Shortcut(String plugin_methodName, String keyboard, boolean ctrl, boolean shift, boolean alt, boolean meta) {
        this.commandName = plugin_methodName;
        // The text-to-code conversion happens only here, so a later setKey must pass an already
        // converted code.
        this.key = trans2Ascii(keyboard);
        this.ctrl = ctrl;
        this.shift = shift;
        this.alt = alt;
        this.meta = meta;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    public boolean isShift() {
        return shift;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }

    public boolean isAlt() {
        return alt;
    }

    public void setAlt(boolean alt) {
        this.alt = alt;
    }

    public boolean isMeta() {
        return meta;
    }

    public void setMeta(boolean meta) {
        this.meta = meta;
    }

    /**
     * A null key gives -1. A key of exactly one char gives that char's code with no case folding,
     * so "A" gives 65 and "a" gives 97. The names "F1" to "F12" give 112 to 123, so "F5" gives
     * 116. Any other text, such as "F13" or "Enter", throws KDBizException.
     */
    private static int trans2Ascii(String key) {
	    int ascii = -1;
	    if(key == null){
            return ascii;
        }
	    // The length counts UTF-16 chars, so one char means one code unit.
	    if(key.toCharArray().length == 1){
            // 如果是单个字符
            ascii = key.charAt(0);
        }else{
            switch (key){
                case "F1":	ascii = 112;	    break;
                case "F2":	ascii = 113;	    break;
                case "F3":	ascii = 114;	    break;
                case "F4":	ascii = 115;	    break;
                case "F5":	ascii = 116;	    break;
                case "F6":	ascii = 117;	    break;
                case "F7":	ascii = 118;	    break;
                case "F8":	ascii = 119;	    break;
                case "F9":	ascii = 120;	    break;
                case "F10":	ascii = 121;	    break;
                case "F11":	ascii = 122;	    break;
                case "F12":	ascii = 123;	    break;
                default:
                    throw new KDBizException("not support regist key:" + key);
            }
        }
	    return ascii;
    }

}
