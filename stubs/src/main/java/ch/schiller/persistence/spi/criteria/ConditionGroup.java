// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.ConditionGroup): conditions joined by
// AND or OR.
package ch.schiller.persistence.spi.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConditionGroup implements ICondition {

    private final EGroupType groupType;
    private final List<ICondition> conditions;

    public ConditionGroup(final EGroupType groupType, final Collection<? extends ICondition> conditions) {
        this.groupType = groupType;
        this.conditions = new ArrayList<>(conditions);
    }

    public static ConditionGroup and(final ICondition... conditions) {
        return new ConditionGroup(EGroupType.AND, Arrays.asList(conditions));
    }

    public static ConditionGroup or(final ICondition... conditions) {
        return new ConditionGroup(EGroupType.OR, Arrays.asList(conditions));
    }

    @Override
    public boolean matches(final Object entity) {
        return groupType == EGroupType.AND ? conditions.stream().allMatch(c -> c.matches(entity))
                : conditions.stream().anyMatch(c -> c.matches(entity));
    }
}
