/*
 * Checks UnitStats' level cap, its power, and a damage figure that reads Game's static reduction
 * and half-damage flag.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** UnitStats's rules against Game's damage state. */
public class UnitStatsTest {

    @After
    public void clearDamageState() {
        // These Game fields are static, so they are reset for whichever test runs next.
        Game.damageReduction = 0;
        Game.halfDamage = false;
    }

    @Test
    public void levelUpStopsAtSixAndPowerIsLevelTimesGrowth() {
        UnitStats unit = new UnitStats();
        unit.growth = 7;
        // Five rises reach level 6, where it stops; power is 6 × 7 = 42.
        for (int level = 2; level <= 6; level++) assertTrue(unit.levelUp());
        assertFalse(unit.levelUp());
        assertEquals(6, unit.level);
        assertEquals(42, unit.getPower());
    }

    @Test
    public void damageTakesTheReductionThenHalvesAndNeverGoesNegative() {
        UnitStats unit = new UnitStats();
        unit.baseDamage = 50;
        assertEquals(50, unit.getDamage());
        Game.damageReduction = 20;
        assertEquals(40, unit.getDamage());
        Game.halfDamage = true;
        // 50 less 20% is 40, and halved it is 20; a 300% cut still leaves 1.
        assertEquals(20, unit.getDamage());
        Game.damageReduction = 300;
        assertEquals(1, unit.getDamage());
    }
}
