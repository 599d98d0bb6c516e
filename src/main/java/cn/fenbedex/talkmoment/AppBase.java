/*
 * Empty subclass of JsonSink that adds nothing to what it inherits.
 */
package cn.fenbedex.talkmoment;

public class AppBase extends JsonSink {
}
