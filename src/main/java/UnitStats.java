/*
 * 角色属性类
 */
public final class UnitStats {

    // 数据
    /// 种类
    public byte type;
    /// 名称
    public String name;
    /// 详细描述
    public String description;
    /// 稀有度
    public byte rarity;
    /// 攻击方式
    public short attack;
    /// 强化率
    public short growth;

    /// 等级 (等级上限为6级)
    public byte level = 1;
    /// 基础攻击力
    public short baseDamage;
    /// 防御力
    public short defense;
    /// 星级
    public byte star;
    /// 速度
    public short speed;

    /**
     * 等级提升（会检测上限）
     */
    public final boolean levelUp() {

        // The level is capped at 6; at the cap it stays unchanged and false is returned.
        if(level < 6) {

            level++;
            return true;
        }

        /// 已达上限
        return false;
    }

    /**
     * 获取战力(等级 * 强化率)
     */
    public final int getPower() {

        // For example, level 3 with growth 20 gives 60.
        return level * growth;
    }

    /**
     * 获取当前攻击力(基础攻击力扣除减攻百分比, 减半状态下再减半)
     */
    public final short getDamage() {

        short ret = baseDamage;
        // 减攻百分比
        int tmp = 0;
        // The product is computed as an int. Example: 50 base with a 30% reduction gives 35, and
        // halving then gives 17. Only a negative result becomes 1; 0 is returned as 0.
        if(Game.damageReduction != 0) tmp = ret * Game.damageReduction / 100;
        ret = (short) (ret - tmp);

        if(Game.halfDamage) ret /= 2;
        // 负值修正为 1
        if(ret < 0) ret = 1;

        return ret;
    }
}
