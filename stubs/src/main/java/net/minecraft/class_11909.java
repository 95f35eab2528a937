// Stand-in for Minecraft's class_11909 (Click): a mouse click position and button.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button) {
}
