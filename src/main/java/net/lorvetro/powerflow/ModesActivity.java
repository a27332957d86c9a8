/*
 * Shows one pack at a time: showPack records the chosen pack, sets the pack's title and labels
 * each of the three mode buttons with that mode's board size from LevelData. The pack field it
 * sets is what the tutorial and mode buttons pass on, so they always launch with the pack last
 * shown. Help ignores that field and opens pack 1's tutorial with the isfromhelp flag. A mode
 * starts GameActivity at level 1 and closes this screen.
 */
package net.lorvetro.powerflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The start screen: pick a pack, then one of its modes or its tutorial.
 */
public class ModesActivity extends Activity {

    /**
     * Indexed by pack - 1 and mode - 1, so packs and modes both run from 1 to 3.
     */
    private static final int[] PACK_TITLES = {R.string.pack1, R.string.pack2, R.string.pack3};
    private static final int[] MODE_BUTTONS = {R.id.mode1, R.id.mode2, R.id.mode3};

    private int pack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modes);
        // The games come back here with the pack they played; the home screen gives none.
        showPack(getIntent().getIntExtra("pack", 1));
    }

    // The pack and mode buttons carry their number as their tag.
    public void choosePack(View view) {
        // Tags are strings and must parse to 1 to 3 to index PACK_TITLES.
        showPack(Integer.parseInt((String) view.getTag()));
    }

    private void showPack(int pack) {
        this.pack = pack;
        ((TextView) findViewById(R.id.title)).setText(PACK_TITLES[pack - 1]);
        for (int mode = 1; mode <= 3; mode++) {
            // A LevelData is built only to read its size; for pack 1, mode 2 the button reads 6x6.
            int size = new LevelData(pack, mode).getSize();
            ((Button) findViewById(MODE_BUTTONS[mode - 1])).setText(size + "x" + size);
        }
    }

    public void startTutorial(View view) {
        Intent intent = new Intent(this, TutorialGameActivity.class);
        intent.putExtra("pack", pack);
        startActivity(intent);
    }

    public void startHelp(View view) {
        Intent intent = new Intent(this, TutorialGameActivity.class);
        intent.putExtra("pack", 1);
        intent.putExtra("isfromhelp", true);
        startActivity(intent);
    }

    // The game returns through a new modes screen, so this one closes.
    public void startMode(View view) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("pack", pack);
        intent.putExtra("mode", Integer.parseInt((String) view.getTag()));
        // Every mode starts from its first level.
        intent.putExtra("lvl", 1);
        startActivity(intent);
        finish();
    }
}
