package fleet.api.workspace.document
