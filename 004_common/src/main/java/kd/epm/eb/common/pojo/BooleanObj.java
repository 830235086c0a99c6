package kd.epm.eb.common.pojo;

/**
 * 布尔值对象
 */
public class BooleanObj {

    /**
     * 布尔值
     * 默认false
     */
    private boolean booleanVal;

    /**
     * 是否标记
     * @return  标记的对错
     */
    public boolean marked(){
        // Returns false until mark has been called, since the primitive field defaults to false.
        return booleanVal;
    }

    /**
     * 给予标记
     * @param val   标记结果
     */
    public void mark(boolean val){
        this.booleanVal = val;
    }
}
