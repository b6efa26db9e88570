package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

/**
 * The workflow module's services.
 */
public interface WorkflowService {

	RepositoryService getRepositoryService();
}
