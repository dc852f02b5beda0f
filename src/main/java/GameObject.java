/**
 * Abstract base for game entities that holds their shared, publicly mutable state: a kind code,
 * position, size, speed, animation frame, health, a timer and raw data bytes. Subclasses supply
 * per-frame behaviour through update and draw. Other code reads kind directly, comparing it with
 * raw numbers such as 9 and 39.
 */
public abstract class GameObject
{

    /**
     * Kind codes that can be stored in kind; no constant uses the values 8 or 16.
     */
    public static final byte KIND_IDLE = 0;
    public static final byte KIND_WALK = 1;
    public static final byte KIND_JUMP = 2;
    public static final byte KIND_FALL = 3;
    public static final byte KIND_HURT = 4;
    public static final byte KIND_ATTACK = 5;
    public static final byte KIND_DEAD = 6;
    public static final byte KIND_SPAWN = 7;
    public static final byte KIND_STUN = 9;
    public static final byte KIND_BLOCK = 10;
    public static final byte KIND_GUARD = 11;
    public static final byte KIND_CHARGE = 12;
    public static final byte KIND_SHIELD = 13;
    public static final byte KIND_BURST = 14;
    public static final byte KIND_HEAL = 15;
    public static final byte KIND_TRIGGER = 17;
    public static final byte KIND_CARRY = 18;
    public static final byte KIND_CLIMB = 19;
    public static final byte KIND_SWIM = 20;
    public static final byte KIND_FLY = 21;
    public static final byte KIND_GLIDE = 22;
    public static final byte KIND_SLIDE = 23;
    public static final byte KIND_RUN = 24;
    public static final byte KIND_PUSH = 25;
    public static final byte KIND_PULL = 26;
    public static final byte KIND_SWING = 27;
    public static final byte KIND_THROW = 28;
    public static final byte KIND_ROLL = 29;
    public static final byte KIND_DASH = 30;
    public static final byte KIND_WARP = 31;
    public static final byte KIND_SUMMON = 32;
    public static final byte KIND_BOUNCE = 33;
    public static final byte KIND_SPIN = 34;
    public static final byte KIND_AIM = 35;
    public static final byte KIND_FREEZE = 36;
    public static final byte KIND_BURN = 37;
    public static final byte KIND_POISON = 38;
    public static final byte KIND_PICKUP = 39;
    public static final byte KIND_EXIT = 40;
    /**
     * Current kind code, expected to hold one of the KIND constants above.
     */
    public byte kind;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public short speedX;
    public short speedY;
    public short frame;
    public short animFrameShort;
    /**
     * Current health, held as a short alongside maxHealth.
     */
    public short health;
    public short maxHealth;
    public boolean active;
    public byte directionByte;
    public int timer;
    public byte data[];
    public short originX;
    public short originY;
    public byte level;

    /**
     * Advances this object's state by one step; subclasses define what changes.
     */
    public abstract void update();

    /**
     * Renders this object; subclasses choose how it is drawn.
     */
    public abstract void draw();
}
