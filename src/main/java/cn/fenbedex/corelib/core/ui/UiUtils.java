package cn.fenbedex.corelib.core.ui;

/**
 * The sizing and placing helpers under the name some views use; see {@link ViewLayoutUtils}.
 */
public class UiUtils extends ViewLayoutUtils {
}
