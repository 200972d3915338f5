/*
 * Stand-in for the SMS billing service behind the game's paid prompts (gold, level up, weapons,
 * revive, continue). No message is sent and no payment is ever confirmed: isConnected() always
 * answers false, so every prompt stays unpaid.
 */
public class GameHost {
    public static GameHost create() {
        return new GameHost();
    }

    public void connect(String number, String text) {
    }

    public boolean isConnected() {
        return false;
    }
}
