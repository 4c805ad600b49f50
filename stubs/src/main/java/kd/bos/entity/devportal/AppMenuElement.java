// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

/** A menu of an app: a row of bos_devp_appmenu. */
public class AppMenuElement {
    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private LocaleString caption;
    private LocaleString description;
    private String parentId;
    private String menuType;
    private String formId;
    private String formName;
    private String formNumber;
    private String linkUrl;
    private short seq;
    private String vectorImage;
    private String iconShortcut;
    private String openType;
    private String permission;
    private String visible;
    private String parameterType;
    private String parameter;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getMenuType() { return menuType; }
    public void setMenuType(String menuType) { this.menuType = menuType; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
    public short getSeq() { return seq; }
    public void setSeq(short seq) { this.seq = seq; }
    public String getVectorImage() { return vectorImage; }
    public void setVectorImage(String vectorImage) { this.vectorImage = vectorImage; }
    public String getIconShortcut() { return iconShortcut; }
    public void setIconShortcut(String iconShortcut) { this.iconShortcut = iconShortcut; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public String getParameterType() { return parameterType; }
    public void setParameterType(String parameterType) { this.parameterType = parameterType; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
}
