/*
 * Marker interface for the tree filter that DockerModelProxyRegistry returns.
 */
package com.intellij.docker.view

interface DockerTreeFilterInterface
