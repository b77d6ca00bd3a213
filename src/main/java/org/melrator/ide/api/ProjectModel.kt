/*
 * Models an opened project whose export sends events to a listener.
 */
package org.melrator.ide.api

interface ProjectModel {

    fun export(
        listener: ExportOutputListener = EmptyOutputListener
    )
}
