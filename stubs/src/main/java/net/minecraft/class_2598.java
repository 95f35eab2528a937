// Stand-in for Minecraft's class_2598 (NetworkSide): field_11941 serverbound, field_11942 clientbound
// (the side of the client's own connections).
package net.minecraft;

public enum class_2598 {
    field_11941,
    field_11942
}
