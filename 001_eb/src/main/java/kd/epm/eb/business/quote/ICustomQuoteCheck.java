package kd.epm.eb.business.quote;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Declares one lookup that takes a CheckQuote plus extra arguments and returns a map from Long ids
 * to sets of Long ids.
 */
public interface ICustomQuoteCheck {

	Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] args);

}
