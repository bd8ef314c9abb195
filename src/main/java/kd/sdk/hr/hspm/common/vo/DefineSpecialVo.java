/*
 * Describes a card's action buttons: whether it is a time-axis card, the edit and delete button
 * keys for the time axis and for the head, and an optional contract button. The five constructor
 * values are fixed. The contract button and the button placement can be changed afterwards.
 */
package kd.sdk.hr.hspm.common.vo;

/**
 * 卡片的操作按钮：是否时间轴卡片，时间轴与头部的修改、删除按钮（如 "shamedit_"、"shamdel_"，空为不显示）
 */
public class DefineSpecialVo {

    /**
     * Held as a boxed Boolean, so it can be null as well as true or false.
     */
    private final Boolean timeFlag;

    /**
     * A key prefix such as "shamedit_". An empty value means the button is not shown, and the same
     * holds for the next three fields.
     */
    private final String timeEdit;

    private final String timeDel;

    private final String headEdit;

    private final String headDel;

    /**
     * 查看合同按钮，空为不显示
     */
    private String viewContractBut;

    /**
     * 时间轴卡片的按钮是否只放在卡片外的时间轴头部（默认），否则卡片内也放
     */
    private boolean timeOutBut = true;

    public DefineSpecialVo(Boolean timeFlag, String timeEdit, String timeDel, String headEdit, String headDel) {
        this.timeFlag = timeFlag;
        this.timeEdit = timeEdit;
        this.timeDel = timeDel;
        this.headEdit = headEdit;
        this.headDel = headDel;
    }

    public Boolean getTimeFlag() {
        return timeFlag;
    }

    public String getTimeEdit() {
        return timeEdit;
    }

    public String getTimeDel() {
        return timeDel;
    }

    public String getHeadEdit() {
        return headEdit;
    }

    public String getHeadDel() {
        return headDel;
    }

    public String getViewContractBut() {
        return viewContractBut;
    }

    public void setViewContractBut(String viewContractBut) {
        this.viewContractBut = viewContractBut;
    }

    public boolean isTimeOutBut() {
        return timeOutBut;
    }

    public void setTimeOutBut(boolean timeOutBut) {
        this.timeOutBut = timeOutBut;
    }
}
