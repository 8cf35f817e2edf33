/*
 * Stand-in for the SCM server's IComponentOpDescriptor (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponentHandle;

/** One change to a workspace's component list: add or replace a component (from a workspace or baseline), or remove it. */
public interface IComponentOpDescriptor {

    Factory FACTORY = new Factory();

    IComponentHandle getComponent();

    IItemHandle getSource();

    boolean isRemove();

    class Factory {

        public IComponentOpDescriptor addComponent(IComponentHandle component, boolean replace) {
            return addComponent(component, null, replace);
        }

        public IComponentOpDescriptor addComponent(IComponentHandle component, IItemHandle source, boolean replace) {
            return new Op(component, source, false);
        }

        public IComponentOpDescriptor[] array(IComponentOpDescriptor... ops) {
            return ops;
        }
    }

    class Op implements IComponentOpDescriptor {
        private final IComponentHandle component;
        private final IItemHandle source;
        private final boolean remove;

        Op(IComponentHandle component, IItemHandle source, boolean remove) {
            this.component = component;
            this.source = source;
            this.remove = remove;
        }

        public IComponentHandle getComponent() {
            return component;
        }

        public IItemHandle getSource() {
            return source;
        }

        public boolean isRemove() {
            return remove;
        }
    }
}
