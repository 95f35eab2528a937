// Stand-in for Minecraft's class_6382 (NarrationMessageBuilder): empty, there is no narrator here.
package net.minecraft;

public class class_6382 {
}
