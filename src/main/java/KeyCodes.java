/**
 * Integer key codes compared against the values passed to the canvas key handlers: soft, direction
 * and fire keys use negative codes, while digit, star and hash keys use their character values, so
 * KEY_0 equals 48. The two package-private aliases repeat the soft-key values.
 */
public class KeyCodes
{
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;

  public static final int KEY_UP = -1;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;
  public static final int KEY_DOWN = -2;
  public static final int KEY_FIRE = -5; // fire
  static final int SOFT_RIGHT_ALT = -7; // soft right
  static final int SOFT_LEFT_ALT = -6; // soft left

  public static final int KEY_0 = '0';
  public static final int KEY_1 = '1';
  public static final int KEY_2 = '2';
  public static final int KEY_3 = '3';
  public static final int KEY_4 = '4';
  public static final int KEY_5 = '5';
  public static final int KEY_6 = '6';
  public static final int KEY_7 = '7';
  public static final int KEY_8 = '8';
  public static final int KEY_9 = '9';
  public static final int KEY_STAR = '*';
  public static final int KEY_HASH = '#';
}
