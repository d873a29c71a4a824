/*
 * Maps each picture on the mobile approval page to the path of its icon resource, which getValue
 * hands to callers as the picture key. Most state badges have one entry per language (English,
 * simplified Chinese, traditional Chinese). Each action button has a single image.
 */
package kd.bos.workflow.taskcenter.plugin.util;

/**
 * 移动端审批页面使用的图片资源，value为图片的key
 */
public enum PictureResourceEnum {

    /**
     * 状态图片：待审核（英文）
     */
    MOBILE_APPROVAL_UNAUDITED_EN("/icons/mobile/wf/state_unaudited_en.png"),

    /**
     * 状态图片：待审批（简体中文）
     */
    MOBILE_APPROVAL_PENDING_CN("/icons/mobile/wf/state_pending_zh_CN.png"),

    /**
     * 状态图片：待审批（繁体中文）
     */
    MOBILE_APPROVAL_PENDING_TW("/icons/mobile/wf/state_pending_zh_TW.png"),

    /**
     * 状态图片：审批中（英文）
     */
    MOBILE_APPROVAL_PENDING_US("/icons/mobile/wf/state_processing_en_US.png"),

    /**
     * 状态图片：审批中（简体中文）
     */
    MOBILE_APPROVAL_PENDINGON_CN("/icons/mobile/wf/state_processing_zh_CN.png"),

    /**
     * 状态图片：审批中（繁体中文）
     */
    MOBILE_APPROVAL_PENDINGON_TW("/icons/mobile/wf/state_processing_zh_TW.png"),

    /**
     * 状态图片：审批不通过
     */
    MOBILE_APPROVAL_NOT_PASS_CN("/icons/mobile/wf/state_notpass_zh_CN.png"),

    /**
     * Traditional Chinese image of the not-passed state.
     */
    MOBILE_APPROVAL_NOT_PASS_TW("/icons/mobile/wf/state_notpass_zh_TW.png"),

    /**
     * English image of the not-passed state.
     */
    MOBILE_APPROVAL_NOT_PASS_US("/icons/mobile/wf/state_notpass_en_US.png"),

    /**
     * 状态图片：审批完成
     */
    MOBILE_APPROVAL_COMPLETE_CN("/icons/mobile/wf/state_complete_zh_CN.png"),

    /**
     * Traditional Chinese image of the completed state.
     */
    MOBILE_APPROVAL_COMPLETE_TW("/icons/mobile/wf/state_complete_zh_TW.png"),

    /**
     * English image of the completed state.
     */
    MOBILE_APPROVAL_COMPLETE_US("/icons/mobile/wf/state_complete_en_US.png"),

    /**
     * 按钮图片：同意、不同意
     */
    MOBILE_APPROVAL_AGREE("/icons/mobile/wf/btn_agree.png"),

    /**
     * Disagree button, paired with the agree image above.
     */
    MOBILE_APPROVAL_AGREE_NOT("/icons/mobile/wf/btn_agree_not.png"),

    /**
     * 按钮图片：撤回、催办、更多
     */
    MOBILE_APPROVAL_WITHDRAW("/icons/mobile/wf/btn_withdraw.png"),

    /**
     * Remind button.
     */
    MOBILE_APPROVAL_REMIND("/icons/mobile/wf/btn_remind.png"),

    /**
     * More button.
     */
    MOBILE_APPROVAL_MORE("/icons/mobile/wf/btn_more.png"),

    /**
     * 按钮图片：讨论
     */
    MOBILE_DISCUSS_BAR("/icons/mobile/wf/btn_discuss.png"),

    /**
     * 按钮图片：转交、传阅
     */
    MOBILE_TRANSFER("/icons/mobile/wf/btn_transfer.png"),

    /**
     * 按钮图片：协办、加签
     */
    MOBILE_CO_ORGANIZE("/icons/mobile/wf/btn_coorganize.png"),

    /**
     * 按钮图片：通用功能（查看流程、预计算、扩展按钮）
     */
    MOBILE_GENERAL_FUNCTION("/icons/mobile/wf/btn_general.png");

    /**
     * Set once per constant and final, so the path of a constant cannot change at run time.
     */
    private final String value;

    PictureResourceEnum(String value) {
        this.value = value;
    }

    /**
     * 图片的key
     */
    public String getValue() {
        return value;
    }
}
