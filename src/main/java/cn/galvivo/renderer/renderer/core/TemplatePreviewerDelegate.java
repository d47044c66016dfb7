package cn.galvivo.renderer.renderer.core;

/**
 * Told by a TemplatePreviewer when setup has made it ready to play.
 */
public interface TemplatePreviewerDelegate {
    void onReady(TemplatePreviewer previewer);
}
