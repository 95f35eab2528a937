// Stand-in for Minecraft's class_8762 (PacketSizeLogger): passed to class_2535.method_48311; holds nothing here.
package net.minecraft;

public class class_8762 {
}
