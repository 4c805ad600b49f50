/*
 * Immutable card entry with no setters. The two-argument constructor leaves title and image null,
 * while the four-argument one fills every field.
 */
package kd.bos.newdevportal.home;

/**
 * 首页卡片的一项：标题、内容、链接、图标
 */
public class BoardCardData {

    private String title;
    private String content;
    private String link;
    private String image;

    public BoardCardData(String content, String link) {
        this.content = content;
        this.link = link;
    }

    public BoardCardData(String title, String content, String link, String image) {
        this.title = title;
        this.content = content;
        this.link = link;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }
}
