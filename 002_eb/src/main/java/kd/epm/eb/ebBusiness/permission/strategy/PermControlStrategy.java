/*
 * Maps a permission range code to the strategy object that evaluates it. All nine strategies are
 * created once as static singletons and are reached through the package-private Strategy enum,
 * whose constants each return one of them. The instances are shared by every caller. getStrategy
 * is the only entry point, and it throws on range codes it does not list.
 */
package kd.epm.eb.ebBusiness.permission.strategy;

import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;

public class PermControlStrategy {

    private static final IControl self = new OnlySelfControl();

    private static final IControl dirChildIncSelf = new DirectChildrenIncSelfControl();

    private static final IControl dirChildExcSelf = new DirectChildrenExcludSelfControl();

    private static final IControl allChildIncSelf = new AllChildrenIncSelfControl();

    private static final IControl allChildExcSelf = new AllChildrenExcludSelfControl();

    private static final IControl brotherIncSelf = new BrotherIncSelfControl();

    private static final IControl brotherExcSelf = new BrotherExcludeSelfControl();

    private static final IControl allDetailChild = new AllChildrenOnlyDetailControl();

    private static final IControl allNonDetailChild = new AllChildrenOnlyNonDetailControl();

    /**
     * For example, VALUE_30 returns the instance for direct children including self, and VALUE_20
     * returns the one excluding self. A null range throws NullPointerException at the switch.
     */
    public static IControl getStrategy(RangeEnum range) {
        switch (range) {
            case VALUE_10:
                return Strategy.Only_Self.supply();
            case VALUE_20:
                return Strategy.Direct_Chidren_Exclude_self.supply();
            case VALUE_30:
                return Strategy.Direct_Chidren_Iclude_Self.supply();
            case VALUE_40:
                return Strategy.ALL_Chidren_Exclude_Self.supply();
            case VALUE_50:
                return Strategy.ALL_Chidren_Iclude_Self.supply();
            case VALUE_60:
                return Strategy.Brother_Exclude_Self.supply();
            case VALUE_70:
                return Strategy.Brother_Include_Self.supply();
            case VALUE_90:
                return Strategy.All_Detail_Children.supply();
            case VALUE_110:
                return Strategy.All_NonDetail_Children.supply();
        }
        // Reached for any RangeEnum constant that is not among the nine cases above.
        throw new RuntimeException("not support perm Range:" + range.getName());
    }

    /**
     * Each constant overrides supply() to return its singleton. Adding a range therefore means
     * adding a field, a constant and a case in getStrategy.
     */
    enum Strategy {
        Only_Self {
            @Override
            IControl supply() {
                return self;
            }
        },
        Direct_Chidren_Iclude_Self {
            @Override
            IControl supply() {
                return dirChildIncSelf;
            }
        },
        Direct_Chidren_Exclude_self {
            @Override
            IControl supply() {
                return dirChildExcSelf;
            }
        },
        ALL_Chidren_Iclude_Self {
            @Override
            IControl supply() {
                return allChildIncSelf;
            }
        },
        ALL_Chidren_Exclude_Self {
            @Override
            IControl supply() {
                return allChildExcSelf;
            }
        },
        Brother_Include_Self {
            @Override
            IControl supply() {
                return brotherIncSelf;
            }
        },
        Brother_Exclude_Self {
            @Override
            IControl supply() {
                return brotherExcSelf;
            }
        },
        All_Detail_Children {
            @Override
            IControl supply() {
                return allDetailChild;
            }
        },
        All_NonDetail_Children {
            @Override
            IControl supply() {
                return allNonDetailChild;
            }
        },
        ;

         /**
          * Package-private, so code outside this package must go through getStrategy.
          */
         abstract IControl supply();
    }


}
