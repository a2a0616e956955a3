/*
 * Keeps elements in a self-balancing binary search tree ordered by hashCode, where each node holds
 * a DoubleList of the stored elements sharing that hash. Insertion walks down to a matching node
 * or to a new leaf. Removal takes an element out of its node's list and unlinks the node once the
 * list is empty. After either change, rebuild climbs parent links to the root and rotates any node
 * whose left-minus-right depth reaches 2 or -2. Depths are recomputed on each check, not stored.
 */
package utils;

public class AVLTree<E> {
    private AVLNode root;
    private final int LEFT = 1;    //不平衡是由于在树的左边插入新结点引起；
    private final int RIGHT = -1;    //不平衡是由于在树的右边插入新结点引起；
    private final int MAX_LEFT = 2;    //高度偏向于左方的阈值
    private final int MAX_RIGHT = -2;    //高度偏向于右方的阈值

    public AVLTree() {}

    public void put(E data) {
        putData(root, data);
    }

    /**
     * Walks down from node by hash. An element whose hash is already present joins that node's
     * list, and an equal element already there returns false. Otherwise a new leaf goes under the
     * last node visited, and balance is restored upward from that parent.
     */
    private boolean putData(AVLNode node, E data) {
        if (node == null) {
            root = new AVLNode(data);
            return true;
        }
        AVLNode temp = node;
        AVLNode parentNode = temp;
        int hashCode = data.hashCode();
        int diff;
        do {
            parentNode = temp;
            // diff < 0 means the new hash is larger than this node's, so the walk goes right; diff
            // > 0 sends it left.
            diff = Integer.compare(temp.hash, hashCode);

            if (diff < 0) {
                temp = temp.rightChild;
            } else if (diff > 0) {
                temp = temp.leftChild;
            } else {
                if (temp.contains(data)) {
                    return false;
                }
                temp.data.add(data);
                return true;
            }
        } while (temp != null);
        // diff comes from the last node visited, which is parentNode. It cannot be zero, because
        // an equal hash returns inside the loop, so it picks the side that was null.
        if (diff < 0) {
            parentNode.rightChild = new AVLNode(parentNode, data);
        } else if (diff > 0) {
            parentNode.leftChild = new AVLNode(parentNode, data);
        }
        rebuild(parentNode);
        return true;
    }

    /**
     * Checks every ancestor from node up to the root, because a change below can unbalance any of
     * them. After a rotation at temp, temp.parent is the node that rose above it, so that new
     * subtree root is checked before older ancestors. A null node does nothing.
     */
    public void rebuild(AVLNode node) {
        AVLNode temp = node;
        while (temp != null) {
            if (calcNodeBalanceValue(temp) == MAX_LEFT) {
                fixAfterInsertion(temp, LEFT);
            } else if (calcNodeBalanceValue(temp) == MAX_RIGHT) {
                fixAfterInsertion(temp, RIGHT);
            }
            temp = temp.parent;
        }
    }

    /**
     * type names the deeper side. A deeper child whose inner side is not the deeper one needs one
     * rotation. Otherwise the child is rotated first so a second rotation at node can balance it.
     */
    public void fixAfterInsertion(AVLNode node, int type) {
        AVLNode temp;
        // Example: inserting hashes 3, 2, 1 leaves node 3 with balance 2 and its left child 2 with
        // balance 1, so one right rotation makes 2 the parent of 1 and 3. With 3, 1, 2 the child 1
        // has balance -1, so 1 is rotated left to put 2 under 3, and then 3 is rotated right.
        if (type == LEFT) {
            temp = node.leftChild;
            if (calcNodeBalanceValue(temp) >= 0) {
                rightRotation(node);
            } else if (temp.rightChild != null) {
                leftRotation(temp);
                rightRotation(node);
            }
        } else if (type == RIGHT) {
            temp = node.rightChild;
            if (calcNodeBalanceValue(temp) <= 0) {
                leftRotation(node);
            } else if (temp.leftChild != null) {
                rightRotation(temp);
                leftRotation(node);
            }

        }
    }

    /**
     * Lifts node's left child into node's slot. The child's right subtree becomes node's left
     * subtree, the child takes node's place under node.parent or becomes root, and node becomes
     * its right child. node must have a left child. Returns the new subtree root, or null for a
     * null node.
     */
    public AVLNode rightRotation(AVLNode node) {
        AVLNode temp;
        if (node != null) {
            temp = node.leftChild;
            node.leftChild = temp.rightChild;
            if (temp.rightChild != null) {
                temp.rightChild.parent = node;
            }
            temp.parent = node.parent;
            if (node.parent == null) {
                root = temp;
            } else if (node.parent.rightChild == node) {
                node.parent.rightChild = temp;
            } else if (node.parent.leftChild == node) {
                node.parent.leftChild = temp;
            }
            temp.rightChild = node;
            node.parent = temp;
            return temp;
        }
        return null;
    }

    /**
     * Mirror of rightRotation: the right child rises, its left subtree moves to node's right, and
     * node becomes its left child; node must have a right child.
     */
    public AVLNode leftRotation(AVLNode node) {
        AVLNode temp;
        if (node != null) {
            temp = node.rightChild;
            node.rightChild = temp.leftChild;
            if (temp.leftChild != null) {
                temp.leftChild.parent = node;
            }
            temp.parent = node.parent;
            if (node.parent == null) {
                root = temp;
            } else if (node.parent.rightChild == node) {
                node.parent.rightChild = temp;
            } else if (node.parent.leftChild == node) {
                node.parent.leftChild = temp;
            }
            temp.leftChild = node;
            node.parent = temp;
            return temp;
        }
        return null;
    }

    /**
     * 计算以该节点为根的平衡因子
     *
     * @param node
     * @return 计算以该节点为根的平衡因子
     */
    public int calcNodeBalanceValue(AVLNode node) {
        int r = 0;
        if (node != null) {
            r = getBalanceFactor(node);
        }
        return r;
    }

    /**
     * Positive means the left side is deeper; a node with only a left leaf gives 1 - 0 = 1, and a
     * result of 2 equals MAX_LEFT.
     */
    private int getBalanceFactor(AVLNode node) {
        if (node == null)
            return 0;
        return getChildDepth(node.leftChild) - getChildDepth(node.rightChild);
    }

    /**
     * Counts nodes on the longest downward path, so null is 0 and a leaf is 1. It recurses through
     * the whole subtree on every call.
     */
    private int getChildDepth(AVLNode node) {
        if (node == null)
            return 0;
        return Math.max(getChildDepth(node.leftChild), getChildDepth(node.rightChild)) + 1;
    }

    public void middOrderErgodic() {
        middOrderErgodic(root);
    }

    public void middOrderErgodic(AVLNode node) {
        if (node != null) {
            middOrderErgodic(node.leftChild);
            System.out.print(String.valueOf(node.data) + ", ");
            middOrderErgodic(node.rightChild);
        }
    }

    /**
     * A leaf is cut from its parent, and a node with one child has that child lifted into its
     * slot. A node with two children takes the list and hash of its in-order successor, which is
     * unlinked instead. That successor is the leftmost node of the right subtree, so it has no
     * left child and the recursive call takes one of the simpler branches.
     */
    public boolean deleteNode(AVLNode node) {
        boolean deleted = false;
        AVLNode rebalanceStart = null;
        AVLNode parent = node.parent;
        AVLNode leftChild = node.leftChild;
        AVLNode rightChild = node.rightChild;
        if (leftChild == null && rightChild == null) {
            if (parent != null) {
                if (parent.leftChild == node)
                    parent.leftChild = null;
                else if (parent.rightChild == node)
                    parent.rightChild = null;
            } else {
                root = null;
            }
            rebalanceStart = parent;
            deleted = true;
        } else if (leftChild == null && rightChild != null) {
            // Each hash occupies one node, so comparing with the parent's hash tells which child
            // link holds node; with no parent, the child becomes root.
            if (parent != null && parent.hash > node.hash)
                parent.leftChild = rightChild;
            else if (parent != null && parent.hash < node.hash)
                parent.rightChild = rightChild;
            else
                root = rightChild;
            rightChild.parent = parent;
            rebalanceStart = parent;
            deleted = true;
        } else if (leftChild != null && rightChild == null) {
            if (parent != null && parent.hash > node.hash)
                parent.leftChild = leftChild;
            else if (parent != null && parent.hash < node.hash)
                parent.rightChild = leftChild;
            else
                root = leftChild;
            leftChild.parent = parent;
            rebalanceStart = parent;
            deleted = true;
        } else if (leftChild != null && rightChild != null) {
            AVLNode successor = getSuccessor(node);
            DoubleList<E> tempData = successor.data;
            if (deleteNode(successor)) {
                node.data = tempData;
                node.hash = successor.hash;
            }
            // The successor is detached but its parent field still points into the tree, so this
            // second rebuild climbs from its former parent to the root.
            rebalanceStart = successor;
            deleted = true;
        }
        if(deleted)
            rebuild(rebalanceStart);
        return deleted;
    }

    /**
     * Removes val from its node's list, and unlinks the node only once that list is empty. Returns
     * false when val is not in the tree.
     */
    public boolean delete(E val) {
        AVLNode node = getNode(val);
        if (node == null || !node.contains(val))
            return false;
        // Removes one equal element; the node stays while other elements with this hash remain.
        node.delete(val);
        if (!node.isEmpty())
            return true;
        return deleteNode(node);
    }

    /**
     * Matches on hash alone, so the returned node may not contain key itself. Null for an empty
     * tree.
     */
    public AVLNode getNode(E key) {
        AVLNode node = root;
        if (node == null)
            return null;
        do {
            int diff = Integer.compare(node.hash, key.hashCode());
            if (diff > 0) {
                node = node.leftChild;
            } else if (diff < 0) {
                node = node.rightChild;
            } else {
                return node;
            }
        } while (node != null);
        return null;
    }

    /**
     * Returns the next node in ascending hash order: the leftmost node of the right subtree, or
     * else the first ancestor reached from its left side. Returns null for the largest hash.
     */
    public AVLNode getSuccessor(AVLNode node) {
        if (node.rightChild != null) {
            AVLNode tnode = node.rightChild;
            while (tnode.leftChild != null) {
                tnode = tnode.leftChild;
            }
            return tnode;
        } else {
            AVLNode parent = node.parent;
            while (parent != null && node == parent.rightChild) {
                node = parent;
                parent = parent.parent;
            }
            return parent;
        }
    }

    /**
     * hash is taken from the first element, and deleteNode can later overwrite both data and hash
     * with a successor's.
     */
    public class AVLNode {
        private DoubleList<E> data;
        public AVLNode parent;
        public int hash;
        public AVLNode leftChild;
        public AVLNode rightChild;

        public AVLNode(AVLNode parent, E data) {
            this.data = new DoubleList<>();
            this.parent = parent;
            this.data.add(data);
            this.hash = data.hashCode();
        }

        public AVLNode(AVLNode parent, AVLNode leftChild, AVLNode rightChild, E data) {
            this.data = new DoubleList<>();
            this.parent = parent;
            this.leftChild = leftChild;
            this.rightChild = rightChild;
            this.data.add(data);
            this.hash = data.hashCode();
        }

        public AVLNode(E data) {
            this(null, null, null, data);
        }

        public boolean contains(E data) {
            return this.data.contains(data);
        }

        public void delete(E data) {
            this.data.remove(data);
        }

        public boolean isEmpty() {
            return this.data.size() == 0;
        }
    }
}
