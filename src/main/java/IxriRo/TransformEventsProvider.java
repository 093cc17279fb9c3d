package IxriRo;

import cdata.sql.ITransformEvents;

/**
 * A transfer target with its own transform events (column naming rules of its database).
 */
public interface TransformEventsProvider {
  ITransformEvents getTransformEvents();
}
