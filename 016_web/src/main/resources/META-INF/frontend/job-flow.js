// The browser side of com.melrelix.web.component.JobFlow: draws a job flow with vis-network, jobs
// as boxes left to right in the order their conditions run.
import { Network } from 'vis-network/standalone/esm/vis-network.js';

window.bc_jobflow = {
  create(container, nodes, edges) {
    return new Network(container, { nodes, edges }, {
      layout: { hierarchical: { direction: 'LR', sortMethod: 'directed' } },
      nodes: { shape: 'box' },
      edges: { arrows: 'to', font: { size: 10, align: 'middle' } },
      interaction: { hover: true },
      physics: false,
    });
  },
};
