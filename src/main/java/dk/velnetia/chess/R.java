package dk.velnetia.chess;

/**
 * Ressource-IDs til app-modulet.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_board_game = 0x7f010000;
    public static int pegasus = 0x7f010001;

    private drawable() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f020000;

    private xml() {}
  }
}
