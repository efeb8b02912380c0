package lv.app;

import java.io.Serializable;

import lv.tree.DITNode;
import lv.tree.DITTree;

/**
 * Class to hold the parameters to make a Tree node copy or move.
 * The source tree, DN and node are saved by the arm() methods,
 * together with whether the operation is a cut or a copy.
 */
public class TreeExec implements Serializable {

        public DITTree sourceTree=null;
          // tree where source came from
        public DITNode sourceNode=null;
          // the source node
        public String sourceDN=null;
          // source path
        public String destDN=null;
          // desired destination
        public DITNode destNode=null;
          // destination node
        public boolean armed=false;
          //user executed cut or copy; true when valid
        public boolean isCut=false;

        /** Arms an operation, reporting a source tree, string dn and
         *  if a cut is executed or a copy.
         *  @param sDN the source path.
         *  @param sTree the tree calling this method.
         *  @param isC cut if set, copy if not set.
         */
        public void arm(String sDN, DITTree sTree, boolean isC) { 
                // This overload leaves sourceNode as it was, so a node from an earlier arm stays
                // set.
                sourceDN=sDN;
                sourceTree=sTree;
                armed=true;
                isCut=isC;
                // Paste is enabled as soon as a cut or copy is armed, and disabled again only by
                // disarm.
                App.boss.setPasteOptions(true);
        }

        /** Arms an operation, reporting a source tree, node and
         *  if a cut is executed or a copy.
         *  @param sDN the source path.
         *  @param sTree the tree calling this method.
         *  @param sNode the source node.
         *  @param isC cut if set, copy if not set.
         */
        public void arm(String sDN, DITTree sTree, 
                                DITNode sNode, boolean isC) { 
                sourceDN=sDN;
                sourceTree=sTree;
                sourceNode=sNode;
                armed=true;
                isCut=isC;
                App.boss.setPasteOptions(true);
        }

        /** Returns a shallow copy of the structure.
         *  @return a copy of the current structure.
         */
        public TreeExec copy() {
                // Shallow copy: the tree and node references are shared, so changes made through
                // one copy show in the other.
                TreeExec r=new TreeExec();
                r.sourceTree=this.sourceTree;
                r.sourceDN=this.sourceDN;
                r.sourceNode=this.sourceNode;
                r.destNode=this.destNode;
                r.destDN=this.destDN;
                r.isCut=this.isCut;
                r.armed=this.armed;
                return r;
        }

        /**
         * Clears only the source DN, tree and flags; sourceNode, destDN and destNode keep their
         * values after disarm.
         */
        public void disarm() {
        sourceDN=null;
                sourceTree=null;
                armed=false;
                isCut=false;
                App.boss.setPasteOptions(false);
        }

}
