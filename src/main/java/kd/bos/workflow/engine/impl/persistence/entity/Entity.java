package kd.bos.workflow.engine.impl.persistence.entity;

/**
 * A persisted workflow entity.
 */
public interface Entity {

	Long getId();
}
