// Stand-in for Minecraft's class_310 (MinecraftClient): the client, its game loop (tasks, input, 20 ticks/s, frames) and its AWT window.
package net.minecraft;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import org.lwjgl.glfw.GLFW;

public class class_310 {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 33_000_000L;
    private static volatile class_310 instance;

    public volatile class_437 field_1755;
    public volatile class_746 field_1724;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public Runnable disconnectHandler = () -> {
        field_1724 = null;
        method_1507(new class_442());
    };

    private final class_1041 window = new class_1041(WIDTH, HEIGHT);
    // Tasks from execute and input events share one queue so that they run in the order they came.
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage shown = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private volatile boolean running = true;
    private volatile Thread gameThread;
    private double mouseX;
    private double mouseY;
    private Frame awtFrame;
    private Canvas canvas;

    public class_310() {
        instance = this;
        if (!GraphicsEnvironment.isHeadless()) {
            openWindow();
        }
    }

    public static class_310 method_1551() {
        return instance;
    }

    public String method_1515() {
        // The version is fixed here, while Minecraft returns the version string it was launched
        // with.
        return "1.21.10";
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean isOnGameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Shows a screen; null means in game when a player exists, otherwise the title screen. */
    public void method_1507(class_437 screen) {
        // Unlike Minecraft, this stub calls no removed() on the old screen, and a null screen
        // checks only the player, not the world or whether the player is dead.
        if (screen == null && field_1724 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, window.method_4486(), window.method_4502());
        }
    }

    /** Queues the task for the game thread; it runs at the start of the next loop pass. */
    public void execute(Runnable task) {
        queue.add(task);
        Thread thread = gameThread;
        if (thread != null) {
            LockSupport.unpark(thread);
        }
    }

    public void stop() {
        running = false;
    }

    /** A copy of the last frame drawn. */
    public BufferedImage frame() {
        synchronized (shown) {
            BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            copy.setData(shown.getData());
            return copy;
        }
    }

    public void run() {
        gameThread = Thread.currentThread();
        if (field_1755 == null && field_1724 == null) {
            method_1507(new class_442());
        }
        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        while (running) {
            for (int n = queue.size(); n > 0; n--) {
                runSafely(queue.poll());
            }
            long now = System.nanoTime();
            // After a stall of over 20 ticks (one second) the missed ticks are dropped and the
            // schedule restarts from now, so a 3-second stall gives one tick, not 60; Minecraft
            // instead runs at most 10 ticks per frame.
            if (now - nextTick > 20 * TICK_NANOS) {
                nextTick = now;
            }
            while (running && now >= nextTick) {
                runSafely(this::tick);
                nextTick += TICK_NANOS;
            }
            if (running && now >= nextFrame) {
                float delta = 1.0F - (nextTick - now) / (float) TICK_NANOS;
                runSafely(() -> render(delta));
                nextFrame = now + FRAME_NANOS;
            }
            long wait = Math.min(nextTick, nextFrame) - System.nanoTime();
            if (wait > 0 && queue.isEmpty()) {
                LockSupport.parkNanos(this, wait);
            }
        }
        if (awtFrame != null) {
            awtFrame.dispose();
        }
    }

    /** An exception in a task, tick or frame is printed and the game goes on. */
    private static void runSafely(Runnable action) {
        try {
            // Minecraft ends the game with a crash report when a tick or frame throws; this stub
            // keeps running.
            action.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void tick() {
        // Only Fabric's end-of-tick event fires here; Minecraft's tick also updates the screen,
        // world and player, with a start-of-tick event before them.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void render(float delta) {
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        class_332 context = new class_332(g);
        try {
            if (field_1755 != null) {
                field_1755.method_25394(context, (int) mouseX, (int) mouseY, delta);
            } else {
                drawInGame(context);
            }
        } finally {
            g.dispose();
            synchronized (shown) {
                shown.setData(image.getData());
            }
            blit();
        }
    }

    private void drawInGame(class_332 context) {
        int width = window.method_4486();
        int height = window.method_4502();
        context.method_25294(0, 0, width, height, 0xFF2D5A27);
        context.method_25300(field_1772, "In game \u2013 press Escape to disconnect", width / 2, height / 2 - 4, 0xFFFFFFFF);
        class_746 player = field_1724;
        if (player != null && player.message != null && System.currentTimeMillis() < player.messageUntil) {
            if (player.overlay) {
                context.method_25300(field_1772, player.message, width / 2, height - 68, 0xFFFFFFFF);
            } else {
                int textWidth = field_1772.method_1727(player.message);
                context.method_25294(2, height - 42, 6 + textWidth, height - 30, 0x80000000);
                context.method_25303(field_1772, player.message, 4, height - 40, 0xFFFFFFFF);
            }
        }
    }

    // ---- input: callable from any thread, handled on the game thread ----

    public void inputMousePress(double x, double y, int button) {
        execute(() -> {
            moveMouse(x, y);
            if (field_1755 != null) {
                // The double-click flag is always false here, while Minecraft sets it for a second
                // click that comes soon after the first.
                field_1755.method_25402(new class_11909(x, y, button), false);
            }
        });
    }

    public void inputMouseRelease(double x, double y, int button) {
        execute(() -> {
            moveMouse(x, y);
            if (field_1755 != null) {
                field_1755.method_25406(new class_11909(x, y, button));
            }
        });
    }

    public void inputMouseDrag(double x, double y, int button, double dx, double dy) {
        execute(() -> {
            moveMouse(x, y);
            if (field_1755 != null) {
                field_1755.method_25403(new class_11909(x, y, button), dx, dy);
            }
        });
    }

    public void inputScroll(double x, double y, double vertical) {
        execute(() -> {
            moveMouse(x, y);
            if (field_1755 != null) {
                // Horizontal scroll is always 0 here, unlike Minecraft, which passes the wheel's
                // horizontal amount.
                field_1755.method_25401(x, y, 0.0, vertical);
            }
        });
    }

    public void inputKey(int glfwKey, int scancode, int mods) {
        execute(() -> {
            if (field_1755 != null) {
                field_1755.method_25404(glfwKey, scancode, mods);
            } else if (glfwKey == GLFW.GLFW_KEY_ESCAPE && field_1724 != null) {
                disconnectHandler.run();
            } else {
                class_304.onKeyPressed(glfwKey);
            }
        });
    }

    public void inputChar(char chr, int mods) {
        execute(() -> {
            if (field_1755 != null) {
                field_1755.method_25400(chr, mods);
            }
        });
    }

    private void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    // ---- the AWT window ----

    private void openWindow() {
        awtFrame = new Frame("Minecraft " + method_1515());
        canvas = new Canvas() {
            @Override
            public void paint(Graphics g) {
                synchronized (shown) {
                    g.drawImage(shown, 0, 0, null);
                }
            }

            @Override
            public void update(Graphics g) {
                paint(g);
            }
        };
        canvas.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        canvas.setFocusTraversalKeysEnabled(false);
        awtFrame.setFocusTraversalKeysEnabled(false);
        awtFrame.add(canvas);
        awtFrame.setResizable(false);
        awtFrame.pack();
        awtFrame.setLocationRelativeTo(null);
        awtFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            private int button = -1;
            private int lastX;
            private int lastY;

            @Override
            public void mousePressed(MouseEvent e) {
                button = glfwButton(e.getButton());
                lastX = e.getX();
                lastY = e.getY();
                if (button >= 0) {
                    inputMousePress(lastX, lastY, button);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                int released = glfwButton(e.getButton());
                if (released >= 0) {
                    inputMouseRelease(e.getX(), e.getY(), released);
                }
                button = -1;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int dx = e.getX() - lastX;
                int dy = e.getY() - lastY;
                lastX = e.getX();
                lastY = e.getY();
                if (button >= 0) {
                    inputMouseDrag(lastX, lastY, button, dx, dy);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                lastX = e.getX();
                lastY = e.getY();
                execute(() -> moveMouse(e.getX(), e.getY()));
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                inputScroll(e.getX(), e.getY(), -e.getPreciseWheelRotation());
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = glfwKey(e);
                if (key != GLFW.GLFW_KEY_UNKNOWN) {
                    inputKey(key, e.getKeyCode(), glfwMods(e));
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char chr = e.getKeyChar();
                if (chr != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(chr)) {
                    inputChar(chr, glfwMods(e));
                }
            }
        });
        awtFrame.setVisible(true);
        canvas.requestFocus();
    }

    private void blit() {
        if (canvas == null) {
            return;
        }
        Graphics g = canvas.getGraphics();
        if (g != null) {
            g.drawImage(image, 0, 0, null);
            g.dispose();
            canvas.getToolkit().sync();
        }
    }

    private static int glfwButton(int awtButton) {
        return switch (awtButton) {
            case MouseEvent.BUTTON1 -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case MouseEvent.BUTTON2 -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            case MouseEvent.BUTTON3 -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            default -> -1;
        };
    }

    private static int glfwMods(InputEvent e) {
        int mods = 0;
        if (e.isShiftDown()) {
            mods |= GLFW.GLFW_MOD_SHIFT;
        }
        if (e.isControlDown()) {
            mods |= GLFW.GLFW_MOD_CONTROL;
        }
        if (e.isAltDown()) {
            mods |= GLFW.GLFW_MOD_ALT;
        }
        if (e.isMetaDown()) {
            mods |= GLFW.GLFW_MOD_SUPER;
        }
        return mods;
    }

    private static int glfwKey(KeyEvent e) {
        int code = e.getKeyCode();
        if ((code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) || (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)) {
            return code; // GLFW uses the same ASCII codes for letters and digits
        }
        // Keys outside this list give GLFW_KEY_UNKNOWN and keyPressed drops them, so function
        // keys, modifiers pressed alone or page keys never reach a screen or binding, unlike
        // Minecraft, which forwards every GLFW key.
        return switch (code) {
            case KeyEvent.VK_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
            case KeyEvent.VK_ENTER -> e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD
                    ? GLFW.GLFW_KEY_KP_ENTER : GLFW.GLFW_KEY_ENTER;
            case KeyEvent.VK_TAB -> GLFW.GLFW_KEY_TAB;
            case KeyEvent.VK_BACK_SPACE -> GLFW.GLFW_KEY_BACKSPACE;
            case KeyEvent.VK_DELETE -> GLFW.GLFW_KEY_DELETE;
            case KeyEvent.VK_LEFT -> GLFW.GLFW_KEY_LEFT;
            case KeyEvent.VK_RIGHT -> GLFW.GLFW_KEY_RIGHT;
            case KeyEvent.VK_UP -> GLFW.GLFW_KEY_UP;
            case KeyEvent.VK_DOWN -> GLFW.GLFW_KEY_DOWN;
            case KeyEvent.VK_HOME -> GLFW.GLFW_KEY_HOME;
            case KeyEvent.VK_END -> GLFW.GLFW_KEY_END;
            case KeyEvent.VK_SPACE -> GLFW.GLFW_KEY_SPACE;
            default -> GLFW.GLFW_KEY_UNKNOWN;
        };
    }
}
